/*
 * Looks up one mesh of a model in an HBase table, runs a MapReduce job that pulls that mesh's
 * vertices out of the table, and reports how many distinct vertices came back. main takes its
 * inputs from the arguments or from a test preset, clears the output folder, and then calls
 * checkMeshData to confirm that some row in the mesh's row-key range has a column with the mesh's
 * qualifier prefix. getMeshDataScanner builds that key range and prefix from the start and stop
 * row-key helpers, and the same scan becomes the input of the table mapper. Afterwards the
 * reducer's text output is read back line by line and counted. Any failure is written to error.txt
 * inside the output folder. _hbase_configuration_file must be set before checkMeshData runs or the
 * job is configured, because both read it.
 */
package mimevan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class MimeVan {

    /**
     * Path of the hbase-site.xml that is added to every HBase Configuration built here; main sets
     * it, from a default or from args[0], before any HBase access.
     */
    static String _hbase_configuration_file;

    /**
     * Prints s prefixed with the class name of the shared myself instance, and also its enclosing
     * class in parentheses when there is one; the prefix comes from the static myself field, which
     * is initialised with the class before main runs.
     */
    public static void println(String s) {
	String myname = myself.getClass().getName();
	Class enclosingClass = myself.getClass().getEnclosingClass();
	if( enclosingClass != null )
	    myname += "( "+enclosingClass.getName()+")";

	System.out.println(myname+": "+s);
    }

    /**
     * Uses the same prefix as println but writes no trailing newline.
     */
    public static void print(String s) {
	String myname = myself.getClass().getName();
	Class enclosingClass = myself.getClass().getEnclosingClass();
	if( enclosingClass != null )
	    myname += "( "+enclosingClass.getName()+")";

	System.out.print(myname+": "+s);
    }
       
    
    /**
     * Turns each pair of hex digits into one byte, high nibble first, so "1f" gives 0x1f and the
     * result is half the string's length; the string must have an even length, because charAt(i+1)
     * throws on a lone last digit.
     */
    public static byte[] fromHexString( String s){
	// convert a hexadecimal string to bytes
	
	int len = s.length();
	byte[] data = new byte[len / 2];
	for (int i = 0; i < len; i += 2) {
	    data[i / 2] = (byte) (((Character.digit(s.charAt(i), 16) << 4)
				  | Character.digit(s.charAt(i+1), 16)) & 0xff);
	}
	return data;
    }

    /**
     * Lower-case digits indexed by a 4-bit value from 0 to 15.
     */
    protected final static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Writes two lower-case characters per byte, high nibble first; the 0xFF mask turns a negative
     * byte such as -1 into 255, which gives "ff" and keeps both table indexes in 0..15.
     */
    public static String toHexString( byte[] bytes ) {
	char[] hexChars = new char[bytes.length * 2];
	for ( int j = 0; j < bytes.length; j++ ) {
	    int v = bytes[j] & 0xFF;
	    hexChars[j * 2] = hexArray[v >> 4];
	    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	}
	return new String(hexChars);
    }

    /**
     * The model id is the string's own character bytes, not decoded hex, so a 32-digit hex id
     * becomes 32 ASCII bytes.
     */
    static public byte[] properModelID( String table_name, String modelID_hexaStr) {
	return modelID_hexaStr.getBytes(); 
    }

    /**
     * True as soon as any argument equals -h, --h, -help or --help, ignoring case; the loop stops
     * at the first match.
     */
    static boolean asksForHelp( String[] args ) {
	boolean help=false;
	for (int i=0;i<args.length;i++) {
	    if ( args[i].compareToIgnoreCase("-h")==0 ||
		 args[i].compareToIgnoreCase("--h")==0 ||
		 args[i].compareToIgnoreCase("-help")==0 ||
		 args[i].compareToIgnoreCase("--help")==0
		 ){
		help = true;
		break;
	    }
	}
	return help;
    }

    /**
     * A 16-byte id is shown as 32 hex characters and any other length is decoded as text; the ids
     * main builds from 32-digit strings are 32 bytes long, so they print as they were typed.
     */
    public static String getPrintableModelID( byte[] modelID ) {
	String ret_value = new String(modelID);
	if( modelID.length == 16 )
	    ret_value = toHexString(modelID);
	else
	    ret_value = new String(modelID);
	return ret_value;
    }

    /**
     * Builds the inclusive start row key of a mesh as text: the model id, the 4-byte big-endian
     * length of the analysis name as 8 hex characters, the name itself, and the 8-byte IEEE double
     * step value as 16 hex characters. For example, a dynamic mesh with name "abc" and step 1.0
     * gives the model id + "00000003" + "abc" + "3ff0000000000000". A static mesh always uses
     * length 0 and step 0, whatever is passed in. Any other mesh type prints an error and returns
     * null, and callers check for that.
     */
    public static ByteBuffer getCompleteStartRowkey( String table_name, byte[] modelID,
						     String meshType, String analysisName_in, double stepValue_in ) {
	/* rowkey_length = modelID_length + tag_length + analysisName_length +
	                   tag_length + stepValue_length
	*/	
	String analysisName="";
	double stepValue=0;
	if( meshType.equalsIgnoreCase( "static" ) ) {
	    analysisName="";
	    stepValue=0;
	}
	else if( meshType.equalsIgnoreCase( "dynamic" ) ) {
	    analysisName=analysisName_in;
	    stepValue=stepValue_in;
	}
	else {
	    println("Error: unsupported mesh type = "+meshType);
	    return null;
	}
	
	int row_key_length = modelID.length +
	    2*Bytes.toBytes( analysisName.length() ).length + analysisName.length() +
	    2*Bytes.toBytes( stepValue ).length;

	String str_modelID = new String( modelID );
	// The parts are joined as one string and encoded with Bytes.toBytes, which uses UTF-8, so the
	// hex parts and an ASCII model id map one character to one byte.
	byte[] rowkey_bytes = Bytes.toBytes( str_modelID + 
					     toHexString( Bytes.toBytes( analysisName.length() ) ) +
					     analysisName +
					     toHexString( Bytes.toBytes( stepValue ) )
					    );
	// The buffer is exactly the length of the key so that array() returns only the key bytes;
	// callers read it only through array(), so the position left after put does not matter.
	ByteBuffer retRowkey = ByteBuffer.allocate( rowkey_bytes.length );
	retRowkey.put( rowkey_bytes );
	return retRowkey;
    }

    /**
     * Builds the same key as getCompleteStartRowkey, then adds one to its last byte to get an
     * exclusive stop row. Every row whose key is the start key followed by any suffix sorts
     * between the two keys, so the scan covers all rows of that model, analysis and step.
     */
    public static ByteBuffer getCompleteStopRowkey( String table_name, byte[] modelID,
						    String meshType, String analysisName_in, double stepValue_in ) {
	String analysisName="";
	double stepValue=0;
	if( meshType.equalsIgnoreCase( "static" ) ) {
	    analysisName="";
	    stepValue=0;
	}
	else if( meshType.equalsIgnoreCase( "dynamic" ) ) {
	    analysisName=analysisName_in;
	    stepValue=stepValue_in;
	}
	else {
	    println("Error: unsupported mesh type = "+meshType);
	    return null;
	}

	int row_key_length = modelID.length +
	    2*Bytes.toBytes( analysisName.length() ).length + analysisName.length() +
	    2*Bytes.toBytes( stepValue ).length;

	String str_modelID = new String( modelID );
	byte[] rowkey_bytes = Bytes.toBytes( str_modelID + 
					     toHexString( Bytes.toBytes( analysisName.length() ) ) +
					     analysisName +
					     toHexString( Bytes.toBytes( stepValue ) )
					    );	
	// The last byte always comes from the step's hex text, so it is a hex digit character and the
	// increment cannot wrap; for example '0' (0x30) becomes '1' and 'f' becomes 'g'.
	int last_idx=rowkey_bytes.length-1;
	rowkey_bytes[last_idx]++;
       	ByteBuffer retRowkey = ByteBuffer.allocate( rowkey_bytes.length );
	retRowkey.put( rowkey_bytes );
	return retRowkey;
    }



    /**
     * Builds the scan for one mesh: column family M, rows from the start key (inclusive) up to the
     * incremented stop key (exclusive), and a column-prefix filter that keeps only qualifiers
     * starting with the formatted prefix. For example, format "c%06d_" with mesh 2 gives
     * "c000002_". Returns null when either key could not be built. checkMeshData and the MapReduce
     * job both use a scan built here.
     */
    public static Scan getMeshDataScanner( String tableName, byte[] modelID, String meshType,
					                                 String analysisName, double stepValue, int meshNumber, String qualifierPrefixFormat ) {

	ByteBuffer rowkey_mesh =
	    getCompleteStartRowkey( tableName, modelID, meshType, analysisName, stepValue );

	ByteBuffer stop_rowkey_mesh =
	    getCompleteStopRowkey( tableName, modelID, meshType, analysisName, stepValue );

	if( rowkey_mesh==null || stop_rowkey_mesh==null )
	    return null;

	Scan meshDataScan = new Scan();
	meshDataScan.addFamily( Bytes.toBytes("M") );
	meshDataScan.setStartRow( rowkey_mesh.array() );
  	meshDataScan.setStopRow( stop_rowkey_mesh.array() );

	String qualifierPrefix = String.format( qualifierPrefixFormat, meshNumber );
	Filter col_filter = new ColumnPrefixFilter( Bytes.toBytes( qualifierPrefix ) ); //To specify the mesh to be read within the rows whose rowkey is within the specified range
	// With a single member, MUST_PASS_ALL behaves exactly like the prefix filter on its own.
	FilterList filter_list = new FilterList( FilterList.Operator.MUST_PASS_ALL );
	filter_list.addFilter( col_filter );
	meshDataScan.setFilter( filter_list );	
	return meshDataScan;
    }

    /**
     * Returns true when the mesh scan yields at least one row, meaning some row in the mesh's key
     * range has a column starting with the mesh prefix. It opens its own table handle from
     * _hbase_configuration_file and closes it on every return path. An unsupported mesh type gives
     * a null scan, and the method returns false without scanning.
     */
    public static boolean checkMeshData( String tableName, byte[] modelID, int meshNumber, String meshType,
					 String analysisName, double stepValue, String qualifierPrefixFormat ) throws IOException {
      boolean meshData_ok=false;

      // Get a handle on the model's coordinates.
      Configuration conf = HBaseConfiguration.create();
      conf.addResource( new Path( _hbase_configuration_file ) );
      HTable table = new HTable( conf, Bytes.toBytes( tableName ) );

      Scan meshDataScan = getMeshDataScanner( tableName, modelID, meshType, analysisName,
							                                       stepValue, meshNumber, qualifierPrefixFormat );

      if( meshDataScan == null ) {
	// either rowkey_mesh or stop_rowkey_mesh is null...
	table.close();
	return false;
      }
      // Only the first row decides the result, so the scanner fetches one row per round trip.
      meshDataScan.setCaching( 1 );		
      ResultScanner scan = null;
      Result found;
      try {
	scan = table.getScanner( meshDataScan );

	// Get the first row of the mesh data.
	found = scan.next();
      } catch ( IOException e ) {
	if( scan != null )
	  scan.close();
	table.close();
	throw e;
      }

      String myQualifierPrefix = String.format( qualifierPrefixFormat, meshNumber );

      if (found==null) {
	// The start key is rebuilt here only so the not-found message can print it with its length.
	ByteBuffer rowkey_mesh = getCompleteStartRowkey( tableName, modelID, meshType, analysisName, stepValue );
	String ptr_row_key = new String(rowkey_mesh.array());
	println("rowkey( "+ptr_row_key.length()+") = "+ptr_row_key+" not found!");
	println("\t( using the column qualifier prefix = "+myQualifierPrefix+")");
	meshData_ok=false;
      }
      else {
	meshData_ok=true;		
      }	

      // SIMPLIFCATION: do not check the cells of the first row
      boolean check=false;
      if( check ) {
	meshData_ok=false;
	while( found.advance() ) {
	  Cell cur_cell = found.current();
	  String qualifier = new String(CellUtil.cloneQualifier(cur_cell));
	  String value = new String(CellUtil.cloneValue(cur_cell));

	  if( qualifier.length()>2 && qualifier.charAt(0)=='c' )
	    {		
	      String prefix = qualifier.substring( 0 , myQualifierPrefix.length() );	        
	      if (prefix.equals( myQualifierPrefix ) ) {			
		meshData_ok=true;
		break;
	      }
	    }
	}
      }
	
      scan.close();
      table.close();

      return meshData_ok;
    }

    

    /**
     * Recursively deletes path on the default file system of a fresh Configuration; a path that
     * does not exist just makes delete return false, and any exception is printed rather than
     * thrown, so main carries on.
     */
    private static void deleteFolderIfExists( Path path )
    {
	try {     
	    Configuration conf = new Configuration();        
	    FileSystem fs = FileSystem.get(conf);	    	    
	    fs.delete( path, true );   

	} catch (Exception e) {         
	    println("Error deleting "+path.getName()+": "+e.getMessage());
	}
    }


    /**
     * Reads part-r-00000 inside path line by line. Returns null when the file is empty or cannot
     * be opened, and otherwise one string per line in file order.
     */
    private static List<String> getReducerTextOutput( Path path )
    {
	List<String> ret_lst=null;
	InputStreamReader fi = null;
	try {     
	    Configuration conf = new Configuration();        
	    FileSystem fs = FileSystem.get(conf);	    	    

	    fi = new InputStreamReader( fs.open( path.suffix("/part-r-00000") ) );
	    BufferedReader br = new BufferedReader(fi);
	    
	    String line = br.readLine();
	    if(line!=null)
		ret_lst = new ArrayList<String>();
	    while (line != null)
		{		    
		    ret_lst.add( line );
		    line = br.readLine();
		}
	} 
	catch (Exception e) {         
	    println("Error getReducerTextOutput "+path.getName()+": "+e.getMessage());
	}
	finally {
	    IOUtils.closeQuietly( fi );
	}

	return ret_lst;
    }


    /**
     * Parses part-r-00000 as back-to-back binary records: a 4-byte big-endian node count from 2 to
     * 4, that many 8-byte longs, and then one separator byte. Each record becomes a string of the
     * count bytes followed by the node bytes. A 3-node record takes 4 + 24 + 1 = 29 bytes. A count
     * outside 2..4 stops parsing and keeps the records already read. An empty file returns null.
     */
    private static List<String> getReducerBinaryOutput( Path path )
    {
	List<String> ret_lst=null;
	InputStream fi = null;
	try {     
	    Configuration conf = new Configuration();        
	    FileSystem fs = FileSystem.get(conf);	    	    
	    fi = fs.open( path.suffix("/part-r-00000") );	    
	    byte[] inputBytes=IOUtils.toByteArray( fi );

   	    if(inputBytes.length>0)
		ret_lst = new ArrayList<String>();
                                    
            int index =0;
	    // Sized for the largest count accepted below, four nodes.
	    long[] nodes = new long[4];
            int num_vertices = 0;
            while(index < inputBytes.length){                

              int num_nodes = Bytes.toInt( inputBytes, index );
              int nbytes_to_read = num_nodes*8;
		
              if( num_nodes<2 || num_nodes>4 ){
		  println("Reading vertex "+num_vertices+": "+"num_nodes out of range ( 2...4) = "+num_nodes );
		  println("index = "+index);
		  println("length = "+inputBytes.length);
		  break;
	      }
              
              for(int in=0; in < num_nodes ; in++){
                   nodes[in] = Bytes.toLong( inputBytes, index+4+in*8);                     
              }
              
              String str_element = new String( Bytes.toBytes( num_nodes ) ); 
              for(int in=0; in < num_nodes ; in++)
                  str_element = str_element + new String( Bytes.toBytes( nodes[in] ) );
              byte new_line = inputBytes[index+4+8*num_nodes];   
              // The last record has no next byte.
              byte next_byt = index+4+8*num_nodes+1 < inputBytes.length ? inputBytes[index+4+8*num_nodes+1] : 0;
              
              // Moves past the 4-byte count, the 8-byte nodes and one separator byte to the start
              // of the next record.
              index += 4 + 8 * num_nodes+1;
              
              ret_lst.add( str_element );  
            
              num_vertices++;
            }
	    println("Read "+num_vertices+" triangles");
	    
            
	} 
	catch (Exception e) {         
	    println("Error getReducerTextOutput "+path.getName()+": "+e.getMessage());
	}
	finally {
	    IOUtils.closeQuietly( fi );
	}
                    
	return ret_lst;
    }


    /**
     * Reads part-r-00000 line by line and checks each line by parsing it with
     * MR_MeshPoint.fromString. The first line that fails stops the reading, and the lines accepted
     * up to then are returned. An empty or unreadable file gives null. main counts vertices with
     * this reader.
     */
    private static List<String> getReducerHexadecimalOutput( Path path )
    {
	List<String> ret_lst=null;
	InputStreamReader fi = null;
	try {     
	    Configuration conf = new Configuration();        
	    FileSystem fs = FileSystem.get(conf);	    	    

	    fi = new InputStreamReader( fs.open( path.suffix("/part-r-00000") ) );
	    BufferedReader br = new BufferedReader(fi);

            String line = br.readLine();
	    if(line!=null)
		ret_lst = new ArrayList<String>();
	    while (line != null)
		{	
		    MR_MeshPoint mv = new MR_MeshPoint();
		    if( ! mv.fromString(line) ) {
			println("Error reading mesh vertex from line: "+line);
			break;
		    }
		    ret_lst.add( line );
		    line = br.readLine(); 
		}
	} 
	catch (Exception e) {         
	    println("Error getReducerTextOutput "+path.getName()+": "+e.getMessage());
	}
	finally {
	    IOUtils.closeQuietly( fi );
	}
	return ret_lst;
    }


    /**
     * Creates or overwrites error.txt inside path with the message; failures to write are printed,
     * not thrown.
     */
    static private void writeErrorInFile( Path path, String string_to_write )
    {
	try {     
	    Configuration conf = new Configuration();        
	    FileSystem fs = FileSystem.get(conf);
  	    OutputStreamWriter fo = new OutputStreamWriter(fs.create(path.suffix("/error.txt"), true ));
	    fo.write(string_to_write);
	    fo.close();
	} 
	catch (Exception e) {         
	    println("Error writeErrorInFile "+path.getName()+": "+e.getMessage());
	}
	
    }


    /**
     * Instance whose class name println and print use as the prefix of every message.
     */
    static MimeVan myself = new MimeVan(); 

    /**
     * Argument forms: any help flag prints the usage and exits with status 0; one argument picks a
     * built-in test model (fem, fem2, fem3 or fem4); six arguments give the configuration path,
     * session id, model id, table, mesh number and mesh type; eight also give the analysis name
     * and step value. Any other count, or an unknown test name, ends the run.
     */
    public static void main(String[] args) throws IOException,
						  ClassNotFoundException, InterruptedException {

	// When true, every vertex line goes into the printed output, not only the count.
	boolean print_output=false;
	
	//defaults
	_hbase_configuration_file = new String("/localfs/home/exampleuser/common/hbase/conf/hbase-site.xml");	
	String sessionID = "0123456789abcdef";
	String tableName = "Simulations_Data_V4CIMNE";	
	byte[] modelID = properModelID(tableName,"605878000000000040764f0100000000");	
	int meshNumber=1;
	String meshType="static";
	String analysisName="";
	double stepValue=0;

	if( asksForHelp(args) ) {
	    println("Usage: MimeVan full_path_hbase_site.xml sessionID modelID tableName meshNumber static");
	    println("   or: MimeVan full_path_hbase_site.xml sessionID modelID tableName meshNumber dynamic analysisName stepValue");
	    println("        modelID can be fem|dem|dem2 for test purposes, then tableName can be anything");
	    println("                or a proper modelID (32-digit hexstring) with coordinates in the HBase table 'tableName'");
	    System.exit(0);
	}

	// Test mode keeps the default configuration path and session id and replaces only the model,
	// table and mesh selection.
	if( args.length==1 ) {
	    String sim_type="fem";
	    sim_type = args[0].toLowerCase();
	    if( sim_type.equals("fem") ) {	
		tableName = "Simulations_Data_V4CIMNE";	
		modelID = properModelID( tableName, "60069901000000006806990100000000");
		meshNumber=1;
		meshType="static";
		analysisName="";
		stepValue=0;
	    }
	    else if( sim_type.equals("fem2") ) {
		tableName = "Simulations_Data";
		modelID = properModelID( tableName, "c25393a25fb3396924ed39097e0976d1");
		meshNumber=1;
		meshType="static";
		analysisName="";
		stepValue=0;
	    }
	    else if( sim_type.equals("fem3") ) {
		tableName = "Simulations_Data";
		modelID = properModelID( tableName, "ba52988f75a874a5e38d5dd6dbe4a146"); 
		meshNumber=2;
		meshType="static";
		analysisName="";
		stepValue=0;
	    }
	    else if( sim_type.equals("fem4") ) {
		tableName = "Simulations_Data";
		 modelID = properModelID( tableName, "b5faf71ed78bbc17fd8b250f464a2b65");
		meshNumber=1;
		meshType="static";
		analysisName="";
		stepValue=0;
	    }
	    else {
		println("Wrong arguments ( use --help for help)");
		System.exit(0);
	    }

	    println("Test mode: using one of the predefined models.");
	}
	else if( args.length==6 ) {
	    _hbase_configuration_file = args[0];	
	    sessionID = args[1];
	    // The id string is kept as text bytes, which matches how the row keys are built from new
	    // String(modelID).
	    modelID = properModelID( tableName, args[2]);
	    tableName = args[3];
	    try{
		meshNumber = Integer.parseInt( args[4] );
	    }	catch ( NumberFormatException nfe ) {
		println("Bad mesh number: "+args[4]);
		System.exit(1);
	    }	
	    // The mesh type is not checked here; a value other than static or dynamic makes the
	    // row-key helpers return null, so checkMeshData returns false and the run reports that no
	    // mesh was found.
	    meshType = args[5];
	    analysisName ="";
	    // The six-argument form always uses an empty analysis name and step 0, even when the mesh
	    // type says dynamic.
	    stepValue = 0.0;
	}
	else if( args.length==8 ) {
	    _hbase_configuration_file = args[0];	
	    sessionID = args[1];
	    modelID = properModelID( tableName, args[2]);
	    tableName = args[3];
	    try{
		meshNumber = Integer.parseInt( args[4] );
	    }	catch ( NumberFormatException nfe ) {
		println("Bad mesh number: "+args[4]);
		System.exit(1);
	    }	
	    meshType = args[5];
	    analysisName = args[6]; 
	    try{
		stepValue = Double.parseDouble( args[7] );
	    }	catch ( NumberFormatException nfe ) {
		println("Bad step value: "+args[7]);
		System.exit(1);
	    }	
	    
	}
	else {
	    println("Wrong arguments ( use --help for help)");
	    System.exit(1);
	}		


	println("\n>>> Doing GetListOfVertices of mesh "+meshNumber+" of model "+getPrintableModelID( modelID )+" from table "+tableName);
	println("\t it is a "+meshType+" mesh");
	if( meshType.equalsIgnoreCase("dynamic") )
	    println("\t for analysys "+analysisName+" and step value = "+stepValue);
	println("\tUsing HBase configuration: "+_hbase_configuration_file);

	boolean error=false;
	String output_str="Configuring MR job.";		
	    
	// The folder name joins the session id and the printable model id, and the Path below
	// lower-cases it, so a hex id typed in upper case maps to the same folder as its lower-case
	// form.
	String output_folder="list_vertices_"+sessionID+"_"+getPrintableModelID( modelID );
	Path output_path = new Path( output_folder.toLowerCase() );
	// Hadoop refuses to start a job whose output folder already exists, so the folder is removed
	// first; this happens before any check, so a later error.txt lands in a fresh folder.
	deleteFolderIfExists( output_path );
	
	// The prefix for mesh n is 'c', then n padded with zeros to six digits, then '_', so mesh 1
	// gives "c000001_"; the mapper looks for the '_' at index 7 of this 8-byte prefix.
	String qualifierPrefixFormat = "c%06d_";	    
	boolean mesh_ok = checkMeshData( tableName, modelID, meshNumber, meshType, analysisName,  stepValue, qualifierPrefixFormat );	
	if( mesh_ok ) {
	    println("Accessing HBase: Found the specified mesh.");
	}
	else {
	    output_str = "Accessing HBase: No mesh found.";
	    println(output_str);
	    error=true;
	}

	Scan meshDataScan = null;
	if( !error )
	    {
		// A new scan is built for the job instead of reusing the one from checkMeshData, whose
		// caching was set to 1.
		meshDataScan = getMeshDataScanner( tableName, modelID, meshType, analysisName,
							     stepValue, meshNumber, qualifierPrefixFormat );
		if( meshDataScan == null ) {
		    output_str = "Scanner could not be built.";
		    error=true;		
		}
	    }

	Job MimeVan_job = null;
	if( !error )
	{
	    meshDataScan.setCaching( 3);      // get three rows at a time...
	    meshDataScan.setCacheBlocks(false);  //...and don't use block cache                  

	    // The job gets its own configuration from the same site file, so TableInputFormat reads
	    // the same cluster that checkMeshData queried.
	    Configuration conf = HBaseConfiguration.create();
	    conf.addResource( new Path( _hbase_configuration_file ) );
	    
	    // Create the MapReduce job object
	    MimeVan_job = Job.getInstance( conf, "MimeVan_MR");
	    MimeVan_job.setJarByClass( MimeVan.class );

	    MimeVan_job.setInputFormatClass(TableInputFormat.class);

	    TextOutputFormat.setOutputPath( MimeVan_job, output_path );
	    //TextOutputFormat: writes each record in the following textual format:    key <tab> value <newline>	
	    MimeVan_job.setOutputFormatClass( TextOutputFormat.class );	
	    // These output types must match what the reducer emits: MR_MeshPoint keys with IntWritable
	    // values.
	    MimeVan_job.setOutputKeyClass( MR_MeshPoint.class );
	    MimeVan_job.setOutputValueClass( IntWritable.class );

	    MimeVan_job.setReducerClass( MimeVanReducer.class );

	    TableMapReduceUtil.addDependencyJars( MimeVan_job );	    
	    
	    // Stores the table name and the serialised scan in the job configuration and installs the
	    // mapper with its map output types; TableInputFormat, already set above, will read both
	    // back.
	    TableMapReduceUtil.initTableMapperJob
		( tableName, meshDataScan, MimeVanMapper.class,
		  MR_MeshPoint.class, IntWritable.class, MimeVan_job );
		
	}
		
	if( !error )
	{
	    long startTime = System.currentTimeMillis(); 
	    // Blocks until the job ends and prints its progress; false means the job failed or was
	    // killed.
	    boolean job_ok = MimeVan_job.waitForCompletion( true );
	    long endTime = System.currentTimeMillis();
	    
	    if( job_ok ) {		
		//for textual output:
		List<String> lines = getReducerHexadecimalOutput( output_path );
				
		// Each accepted line is one distinct vertex key from the reducer, so the count is the
		// number of lines returned.
		int num_vertices=0;
		if( lines != null && lines.size()>0 ) {
		    output_str="";
		    for (String ln : lines) {
			if( print_output ) {
			    output_str += ln+"\n";
			}
			    num_vertices++;
		    }
		    output_str += "Number of mesh vertices = "+num_vertices+"\n";
		}
		else {
		    // Empty or unreadable output counts as an error even though the job itself succeeded.
		    output_str = "Error: model data not found for modelID "+ getPrintableModelID( modelID ) +" from table "+tableName;
		    error = true;
		}
	    } 	
	    else {
		output_str = "Error: MapReduce job failed, reason: "+
		    MimeVan_job.getStatus().getFailureInfo();
			
		error=true;
	    }

	    // Job time is the span between the cluster's reported start and finish times; CPU time is
	    // the local wall-clock time around waitForCompletion. Both are converted from milliseconds
	    // to seconds.
	    long startTime_job = MimeVan_job.getStartTime();
	    long endTime_job = MimeVan_job.getFinishTime();
	    println("Job time: "+0.001*(endTime_job-startTime_job)+" s.");	    
	    println("CPU time: "+0.001*(endTime-startTime)+" s.");
	}
	    
	println("Output: "+output_str);
	
	// error.txt is written only on this path, so its presence in the output folder marks a failed
	// run.
	if( error ) {
	    writeErrorInFile( output_path, output_str );		
	}
    }
}
